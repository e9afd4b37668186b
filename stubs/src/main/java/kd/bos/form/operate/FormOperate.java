/*
 * Stand-in of a form operation: its key and type from the entity's metadata.
 */
package kd.bos.form.operate;

public class FormOperate {

    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
