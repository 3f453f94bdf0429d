/*
 * Contract for views that take a new orientation, optionally animated.
 */
package com.alvito.vplus.ui;

public interface Rotatable 
{
    public void setOrientation(int orientation, boolean animation);
}
