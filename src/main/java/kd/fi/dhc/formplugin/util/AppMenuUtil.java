/*
 * Builds an ordered JSON array of app ids for a given app. For an app whose dev type is "2", the
 * comma-separated inherit path, or the parent id when that path is blank, is listed first. The
 * given app id is always appended last.
 */
package kd.fi.dhc.formplugin.util;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

public class AppMenuUtil {


    private static final String EXT_FLAG = "2";

    public static JSONArray getAppIds(String appId) {
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        String appType = appMetadata.getDevType();
        String inheritPath = appMetadata.getInheritPath();

        JSONArray appIds = new JSONArray();

        // For example, dev type "2" with inherit path "a,b" gives ["a","b",appId], and any other
        // dev type gives just [appId].
        if (EXT_FLAG.equals(appType)) {
            if (StringUtils.isBlank(inheritPath)) {
                inheritPath = appMetadata.getParentId();
            }
            if (StringUtils.isNotBlank(inheritPath)) {
                if (inheritPath.contains(",")) {

                    String[] inheritPaths = inheritPath.split(",");
                    for (String inherit : inheritPaths) {
                        appIds.add(inherit);
                    }
                } else {

                    appIds.add(inheritPath);
                }
            }
        }

        appIds.add(appId);

        return appIds;
    }

}
