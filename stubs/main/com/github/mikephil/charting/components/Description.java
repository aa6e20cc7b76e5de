package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's description object. The app only hides it and never gives it
 * a text, so the stand-in keeps just the shown flag and draws no description.
 */
public class Description extends ComponentBase {
}
