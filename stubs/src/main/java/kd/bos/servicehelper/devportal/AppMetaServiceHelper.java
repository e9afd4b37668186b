/*
 * Stand-in of the platform's app metadata service. Asked with true, it gives the app's extension
 * (the app of dev type "2" whose parent is that app) where one exists, else the app itself.
 */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetaServiceHelper {

    public static AppMetadata loadAppMetadataById(String appIdOrNumber, boolean extension) {
        AppMetadata app = AppReader.loadMeta(appIdOrNumber, false);
        if (extension && app != null) {
            DynamicObject ext = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                    new QFilter[] {new QFilter("devtype", "=", "2"), new QFilter("parent", "=", app.getId())});
            if (ext != null) {
                return AppReader.loadMeta(ext.getString("id"), false);
            }
        }
        return app;
    }

    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean extension) {
        return loadAppMetadataById(appId, extension);
    }
}
