package cc.wco.autoupdate.interfaces;

/**
 * Stand-in for the cc.wco.autoupdate library (not served): called when the user declines a
 * forced update.
 */
public interface ForceExitCallBack {
    void exit();
}
