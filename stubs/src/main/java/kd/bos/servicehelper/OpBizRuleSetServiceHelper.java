/*
 * Stand-in of the platform's op-biz-rule store over the stand-in entity bos_opbizruleset: one rule
 * set per entity and rule type, with the operations that trigger it.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpBizRuleSetServiceHelper {

    public static void saveOpBizRuleSet(String entityNumber, String ruleType, List<String> operations) {
        deleteOpBizRuleSet(entityNumber, ruleType);
        DynamicObject ruleSet = BusinessDataServiceHelper.newDynamicObject("bos_opbizruleset");
        ruleSet.set("entitynumber", entityNumber);
        ruleSet.set("ruletype", ruleType);
        ruleSet.set("operations", String.join(",", operations));
        SaveServiceHelper.save(new DynamicObject[] {ruleSet});
    }

    public static void deleteOpBizRuleSet(String entityNumber, String ruleType) {
        DeleteServiceHelper.delete("bos_opbizruleset", new QFilter[] {new QFilter("entitynumber", "=", entityNumber),
                new QFilter("ruletype", "=", ruleType)});
    }

    public static void clearCache() {
    }
}
