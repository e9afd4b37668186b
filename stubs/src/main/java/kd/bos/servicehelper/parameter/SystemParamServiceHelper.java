/*
 * Stand-in of the platform's parameter service over the stand-in entity bos_sysparam (app,
 * organisation, key, value); "true" and "false" come back as Boolean.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_sysparam", "value", new QFilter[] {
                new QFilter("appid", "=", param.getAppId()), new QFilter("orgid", "=", param.getOrgId()),
                new QFilter("key", "=", key)});
        if (row == null) {
            return null;
        }
        String value = row.getString("value");
        return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
    }
}
