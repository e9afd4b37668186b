/*
 * Stand-in of the ways a form is shown.
 */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NonModal, PageDrawer
}
