package com.obravan.models.api.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Paging state parsed from the JSON keys below; fields stay private behind getters and setters.
 */
public class PageInfo implements Parcelable {

    @SerializedName("cdid")
    private String cdid;
    @SerializedName("did")
    private String did;
    @SerializedName("cla")
    private long cla;
    @SerializedName("la")
    private long la;
    @SerializedName("page")
    private Integer page;

    /**
     * @return The cdid
     */
    public String getCdid() {
        return cdid;
    }

    /**
     * @param cdid The cdid
     */
    public void setCdid(String cdid) {
        this.cdid = cdid;
    }

    /**
     * @return The did
     */
    public String getDid() {
        return did;
    }

    /**
     * @param did The did
     */
    public void setDid(String did) {
        this.did = did;
    }

    /**
     * @return The cla
     */
    public long getCla() {
        return cla;
    }

    /**
     * @param cla The cla
     */
    public void setCla(long cla) {
        this.cla = cla;
    }

    /**
     * @return The la
     */
    public long getLa() {
        return la;
    }

    /**
     * @param la The la
     */
    public void setLa(long la) {
        this.la = la;
    }

    /**
     * @return The page
     */
    public Integer getPage() {
        return page;
    }

    /**
     * @param page The page
     */
    public void setPage(Integer page) {
        this.page = page;
    }

    /**
     * Reads in the same order writeToParcel writes: two strings, two longs, then a nullable Integer.
     */
    public PageInfo(Parcel parcel)
    {
        this.cdid = parcel.readString();
        this.did = parcel.readString();
        // cla and la are longs, eight bytes each; reading them as ints would misalign page.
        this.cla = parcel.readLong();
        this.la = parcel.readLong();
        this.page = (Integer) parcel.readValue(Integer.class.getClassLoader());
    }

    /**
     * Android looks up this Creator by the name CREATOR when unparceling.
     */
    public static final Creator<PageInfo> CREATOR = new Creator<PageInfo>() {
        public PageInfo createFromParcel(Parcel in) {
            return new PageInfo(in);
        }

        public PageInfo[] newArray(int size) {
            return new PageInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cdid);
        dest.writeString(this.did);
        dest.writeLong(this.cla);
        dest.writeLong(this.la);
        dest.writeValue(this.page);
    }
}
