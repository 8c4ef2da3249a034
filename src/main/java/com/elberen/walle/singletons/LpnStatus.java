package com.elberen.walle.singletons;

/**
 * Process-wide pair of flags kept consistent in one direction: setting visible also marks active,
 * and clearing active also clears visible. Through these setters, visible therefore never stays
 * true while active is false.
 */
public class LpnStatus {

    private static LpnStatus ourInstance = new LpnStatus();

    private boolean isActive = false;
    private boolean isVisible = false;

    private LpnStatus() {
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        if (visible) {
            isActive = true;
        }
        isVisible = visible;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        if (!active) {
            isVisible = false;
        }
        isActive = active;
    }

    public static synchronized LpnStatus getInstance() {
        return ourInstance;
    }
}
