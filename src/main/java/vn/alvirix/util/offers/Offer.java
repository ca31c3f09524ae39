/*
 * Offer is a mutable holder for one campaign offer: display text, image urls, package name, reward
 * amounts and download-link metadata, filled in field by field through setters. Integer codes for
 * action and link type are mapped to enum constants with range checks and fallback defaults, and a
 * currency name is mapped through Enum.valueOf. It declares Parcelable support with a CREATOR that
 * builds instances through the Parcel constructor.
 */
package vn.alvirix.util.offers;

import android.os.Parcel;
import android.os.Parcelable;

public class Offer implements Parcelable {
	public enum Currency{
		VND
	}
	/**
	 * Appended to the offer name to form the local file name, e.g. name "Game" gives "Game.apk".
	 */
	public final static String APK_SUFFIX = ".apk";
	public enum ActionType{
		INSTALL //Type 1 : Install link
	}
	public enum LinkType{
		GOOGLE_PLAY,//Google play store
		QPLAY,
		DIRECT,//Direct link
		OTHER_TYPE
	}
	private String campaignName;
	private String linkId;
	private String iconUrl;
	private String name;
	private String description;
	private String packageName;
	private String bannerUrl;
	private Currency currency;
	//type of action, only INSTALL currently
	private ActionType actionType;
	//type of link to download
	private LinkType linkType;
	//point value of the offer
	private int pointValue;
	//the value of user money
	private int money;
	//file size to download
	private int fileSize;
	//set when the user clicks the offer; only clicked offers are confirmed
	private boolean clicked;
	//whether the offer is ready to be shown
	private boolean ready;
	public Offer(){
		
	}
	public String getCampaignName() {
		return campaignName;
	}

	public void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}

	public String getLinkId() {
		return linkId;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * String concatenation turns a null name into "null.apk".
	 */
	public String getApkFileName(){
	    return getName() + APK_SUFFIX;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getPointValue() {
		return pointValue;
	}

	public void setPointValue(int pointValue) {
		this.pointValue = pointValue;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public Currency getCurrency() {
		return currency;
	}
	/**
	 * Needs the exact constant name. An unknown or null name makes valueOf throw; the exception is
	 * printed and currency keeps its previous value, which is null on a fresh offer.
	 */
	public void setCurrency(String s) {
		try{
			this.currency = Currency.valueOf(s);
		}catch(Exception e){
			e.printStackTrace();
			
		}
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public ActionType getActionType() {
		return actionType;
	}
	/**
	 * The code is 1-based, so 1 maps to values()[0], INSTALL. With a single constant, 0, negatives
	 * and anything above 1 also fall back to INSTALL.
	 */
	public void setActionType(int type){
		if (type>0 && type<=ActionType.values().length){
			this.actionType = ActionType.values()[type-1];
		}else this.actionType = ActionType.INSTALL;
	}
	/**
	 * Unlike the int overload, an unknown name throws IllegalArgumentException from valueOf
	 * straight to the caller.
	 */
	public void setActionType(String s) {
		this.actionType = ActionType.valueOf(s);
	}
	public void setBannerUrl(String s){
		this.bannerUrl = s;
	}
	public LinkType getLinkType(){
		return this.linkType;
	}
	/**
	 * The index is 0-based: 0 GOOGLE_PLAY, 1 QPLAY, 2 DIRECT, 3 OTHER_TYPE. Anything outside 0..3,
	 * e.g. -1 or 4, falls back to DIRECT.
	 */
	public void setLinkType(int type){
		if (type>=0 && type<=LinkType.values().length-1){
			this.linkType = LinkType.values()[type];
		}else this.linkType = LinkType.DIRECT;
	}
	public int getFileSize() {
		return fileSize;
	}
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
	public boolean isClicked() {
		return clicked;
	}
	public void setClicked(boolean clicked) {
		this.clicked = clicked;
	}
	public boolean isReady() {
		return ready;
	}
	public void setReady(boolean ready) {
		this.ready = ready;
	}

    @Override
    public String toString() {
        // Leaves out the link type, file size and the clicked and ready flags.
        return "CampaignName: " + campaignName + ", Id:" + linkId + ", Icon: " + iconUrl + ", Banner: " + bannerUrl + ", Name: " + name + ", Description: " + description + ", Package:" + packageName + ", ActionType: " + actionType + ", Adco value:" + pointValue + ", Money:" + money + ", Currency:" + currency;
    }

    @Override
    public int describeContents() {
        // 0 means the flattened form carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
    private void readFromParcel(Parcel in){
    }
    public Offer(Parcel in){
        readFromParcel(in);
    }

    /**
     * Android looks up this static field by name to rebuild Offer objects from a Parcel; newArray
     * lets it allocate typed arrays.
     */
    public static final Parcelable.Creator<Offer> CREATOR = new Creator<Offer>() {

        @Override
        public Offer[] newArray(int size) {
            return new Offer[size];
        }

        @Override
        public Offer createFromParcel(Parcel in) {
            return new Offer(in);
        }
    };
}
