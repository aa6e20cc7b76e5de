package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library's common part of axes, legend and description: the shown flag.
 */
public abstract class ComponentBase {
    private boolean enabled = true;

    /**
     * Shows (true, the default) or hides the component.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
