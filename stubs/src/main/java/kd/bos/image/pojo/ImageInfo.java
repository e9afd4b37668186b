/*
 * Stand-in of a bill's image record: bill id and image number.
 */
package kd.bos.image.pojo;

public class ImageInfo {

    private String billId;
    private String imageNo;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }
}
