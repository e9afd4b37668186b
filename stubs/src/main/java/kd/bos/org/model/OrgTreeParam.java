/*
 * Stand-in of the parameters of an organisation tree; the stand-in has one tree.
 */
package kd.bos.org.model;

public class OrgTreeParam {

    public void setOrgViewNumber(String orgViewNumber) {
    }
}
