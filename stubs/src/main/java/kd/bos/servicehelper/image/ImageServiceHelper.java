/*
 * Stand-in of the platform's image service over the stand-in entity bos_imageinfo.
 */
package kd.bos.servicehelper.image;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ImageServiceHelper {

    /** The image record of the bill, or null when it has none. */
    public static ImageInfo getImageInfoInside(ImageInfo imageInfo) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_imageinfo", "billid,imageno",
                new QFilter[] {new QFilter("billid", "=", imageInfo.getBillId())});
        if (row == null) {
            return null;
        }
        ImageInfo found = new ImageInfo();
        found.setBillId(row.getString("billid"));
        found.setImageNo(row.getString("imageno"));
        return found;
    }
}
