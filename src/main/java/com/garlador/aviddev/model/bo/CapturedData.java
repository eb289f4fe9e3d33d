package com.garlador.aviddev.model.bo;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A captured or picked image/video: its file, preview bitmaps, crop box and how it is to be sent.
 */
public class CapturedData implements Parcelable {

    private String filePath;
    private boolean image;
    private boolean sD;
    private boolean extraDelete;
    private float x1;
    private float y1;
    private float x2;
    private float y2;
    private int rotation;
    private int flip;
    private Bitmap largeImage;
    private Bitmap smallImage;

    public CapturedData() {
    }

    protected CapturedData(Parcel in) {
        filePath = in.readString();
        image = in.readByte() != 0;
        sD = in.readByte() != 0;
        extraDelete = in.readByte() != 0;
        x1 = in.readFloat();
        y1 = in.readFloat();
        x2 = in.readFloat();
        y2 = in.readFloat();
        rotation = in.readInt();
        flip = in.readInt();
        largeImage = in.readParcelable(Bitmap.class.getClassLoader());
        smallImage = in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeByte((byte) (image ? 1 : 0));
        dest.writeByte((byte) (sD ? 1 : 0));
        dest.writeByte((byte) (extraDelete ? 1 : 0));
        dest.writeFloat(x1);
        dest.writeFloat(y1);
        dest.writeFloat(x2);
        dest.writeFloat(y2);
        dest.writeInt(rotation);
        dest.writeInt(flip);
        dest.writeParcelable(largeImage, flags);
        dest.writeParcelable(smallImage, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CapturedData> CREATOR = new Creator<CapturedData>() {
        @Override
        public CapturedData createFromParcel(Parcel in) {
            return new CapturedData(in);
        }

        @Override
        public CapturedData[] newArray(int size) {
            return new CapturedData[size];
        }
    };

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public boolean isSD() {
        return sD;
    }

    public void setSD(boolean sD) {
        this.sD = sD;
    }

    public boolean isExtraDelete() {
        return extraDelete;
    }

    public void setExtraDelete(boolean extraDelete) {
        this.extraDelete = extraDelete;
    }

    public float getX1() {
        return x1;
    }

    public void setX1(float x1) {
        this.x1 = x1;
    }

    public float getY1() {
        return y1;
    }

    public void setY1(float y1) {
        this.y1 = y1;
    }

    public float getX2() {
        return x2;
    }

    public void setX2(float x2) {
        this.x2 = x2;
    }

    public float getY2() {
        return y2;
    }

    public void setY2(float y2) {
        this.y2 = y2;
    }

    public int getRotation() {
        return rotation;
    }

    public int getFlip() {
        return flip;
    }

    public Bitmap getLargeImage() {
        return largeImage;
    }

    public void setLargeImage(Bitmap largeImage) {
        this.largeImage = largeImage;
    }

    public void setSmallImage(Bitmap smallImage) {
        this.smallImage = smallImage;
    }
}
