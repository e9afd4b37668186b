/*
 * Deleting operation records: BillOperationListPlugin on the list of dhc_operation.
 */
package kd.fi.dhc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FormHost;
import kd.bos.standin.FormView;
import kd.fi.dhc.TestData;
import kd.fi.dhc.enums.OperationRuleEnum;

/**
 * Tests that deleting operation records from the list also removes the rule set and init rows of
 * each deleted record's entity, and removes nothing when the delete does not succeed. operation
 * seeds one full set per entity, and left reads what remains in a store.
 */
class BillOperationListPluginTest {

    /**
     * Builds an enabled accessed bill, a data-synchronisation rule set for "save", an init row and
     * the operation record bound to that accessed bill, and returns the operation record.
     */
    private static DynamicObject operation(String entity) {
        DynamicObject accessed = TestData.save("dhc_billaccessed", "number", entity, "accessedbillnew", entity, "enable", "1");
        OpBizRuleSetServiceHelper.saveOpBizRuleSet(entity, OperationRuleEnum.Data_Synchronization.getValue(), List.of("save"));
        TestData.save("dhc_billdatainit", "bill", entity, "billaccessed", accessed, "initstatus", "D");
        return TestData.save("dhc_operation", "entity", entity, "innerid", entity, "bindbill", accessed);
    }

    /**
     * Values are sorted so that assertions do not depend on storage order; a dotted field such as
     * "bill.number" is read through the reference.
     */
    private static List<String> left(String entity, String field) {
        return QueryServiceHelper.query(entity, field, null).stream().map(r -> r.getString(field)).sorted()
                .collect(Collectors.toList());
    }

    @Test
    void deleteRemovesRuleSetsAndInitRowsOfTheDeletedBillsOnlyWhenItSucceeds() {
        TestData.reset();
        DynamicObject expense = operation(TestData.SAMPLE_BILL);
        DynamicObject user = operation("bos_user");
        operation("bos_org");
        FormView list = FormHost.openList("dhc_operation");

        // 999L matches no record, so the delete fails and all three rule sets and init rows stay.
        list.selectRows(expense.getPkValue(), 999L);
        assertFalse(list.runOperation("delete").isSuccess());
        assertEquals(List.of("bos_org", "bos_user", TestData.SAMPLE_BILL), left("bos_opbizruleset", "entitynumber"));
        assertEquals(List.of("bos_org", "bos_user", TestData.SAMPLE_BILL), left("dhc_billdatainit", "bill.number"));

        // Deleting two real records leaves only bos_org's operation, rule set and init row.
        list.selectRows(expense.getPkValue(), user.getPkValue());
        assertTrue(list.runOperation("delete").isSuccess());
        assertEquals(List.of("bos_org"), left("dhc_operation", "entity"));
        assertEquals(List.of("bos_org"), left("bos_opbizruleset", "entitynumber"));
        assertEquals(List.of("bos_org"), left("dhc_billdatainit", "bill.number"));
    }
}
