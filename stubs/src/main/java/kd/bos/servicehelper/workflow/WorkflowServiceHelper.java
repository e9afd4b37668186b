/*
 * Stand-in of the platform's workflow service over the stand-in entity wf_processstatus (one row
 * per bill in a process: bill id, entity, current node, participant).
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FormHost;
import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowServiceHelper {

    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> statuses = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("wf_processstatus", "billid,currentnodename,participantname",
                new QFilter[] {new QFilter("billid", "in", businessKeys)})) {
            statuses.computeIfAbsent(row.getString("billid"), key -> new ArrayList<>())
                    .add(new BizProcessStatus(row.getString("currentnodename"), row.getString("participantname")));
        }
        return statuses;
    }

    /** Shows the bill's flowchart on the page; a bill in no process is refused. */
    public static void viewFlowchartWithEntityNumber(String pageId, String entityNumber, Object businessKey) {
        if (!QueryServiceHelper.exists("wf_processstatus", new QFilter[] {new QFilter("billid", "=", businessKey),
                new QFilter("entitynumber", "=", entityNumber)})) {
            throw new KDBizException("The bill " + businessKey + " is in no process.");
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_flowchart");
        parameter.setCustomParam("entityNumber", entityNumber);
        parameter.setCustomParam("businessKey", businessKey);
        FormHost.getView(pageId).showForm(parameter);
    }
}
