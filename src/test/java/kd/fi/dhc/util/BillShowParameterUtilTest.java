/*
 * Library calls: BillShowParameterUtil.getBusBillShowParamter.
 */
package kd.fi.dhc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;

/**
 * The helper returns a show parameter for a form and pk, or null when either is blank.
 */
class BillShowParameterUtilTest {

    @Test
    void opensTheBillInANewMainPageTabOrGivesNullForABlankFormOrId() {
        // The form id and pk are passed through unchanged.
        BillShowParameter parameter = BillShowParameterUtil.getBusBillShowParamter("demo_expensebill", 42L);
        assertEquals("demo_expensebill", parameter.getFormId());
        assertEquals(42L, parameter.getPkId());
        // The bill opens in a new tab of the main page.
        assertEquals(ShowType.MainNewTabPage, parameter.getOpenStyle().getShowType());

        // A form id of a single space counts as blank.
        assertNull(BillShowParameterUtil.getBusBillShowParamter(" ", 42L));
        // Both a null pk and an empty string pk give null.
        assertNull(BillShowParameterUtil.getBusBillShowParamter("demo_expensebill", null));
        assertNull(BillShowParameterUtil.getBusBillShowParamter("demo_expensebill", ""));
    }
}
