/*
 * One print template: its id, its number and whether it is of the new template kind.
 */
package kd.fi.dhc.mircoservice.pojo.dto.mybillprint;

/**
 * 打印模板
 */
public class PrintTplInfo {

    private final String id;
    private final String number;
    private final Boolean newTpl;

    public PrintTplInfo(String id, String number, Boolean newTpl) {
        this.id = id;
        this.number = number;
        this.newTpl = newTpl;
    }

    public String getId() {
        return id;
    }
}
