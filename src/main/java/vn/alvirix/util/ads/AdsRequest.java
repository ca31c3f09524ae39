/*
 * Holds the per-request ad settings that AdRequestBuilder reads (category, widget size and widget
 * id), together with notification, animation, payment and product fields. As a Parcelable, it
 * carries them across Android component boundaries. writeToParcel and readFromParcel must keep the
 * same field order, because a Parcel is read back in sequence without field names.
 */
package vn.alvirix.util.ads;

import android.os.Parcel;
import android.os.Parcelable;

import vn.alvirix.util.ads.notifications.PushInfo;

public class AdsRequest implements Parcelable {

	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ VARIABLES ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	public AlvirixAdView.Category category;
	
	public AlvirixAdView.WidgetSize widgetSize;
	
	public PushInfo.PushType notiType;
	
	public String widgetId;
	
	/**
	 * Defaults to NONE, so a request built with the no-argument constructor has an animation type
	 * to parcel.
	 */
	public AlvirixAdView.AnimationType animType = AlvirixAdView.AnimationType.NONE;
	
	public String paymentContentLevel1;
	
	public String paymentContentLevel2;
	
	public String itemProductId;
	
	public String channelId;
	
	public String partnerName;
	
	public boolean checkNonIncent;
	
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ METHODS ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	public AdsRequest() {};
	
	public AdsRequest(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Enums are written as ordinals, so category, widgetSize, notiType and animType must be
	 * non-null. Reordering any of those enums changes what an already written parcel decodes to.
	 * The boolean travels as the string "true" or "false".
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(category.ordinal());
		dest.writeInt(widgetSize.ordinal());
		dest.writeInt(notiType.ordinal());
		dest.writeString(widgetId);
		dest.writeInt(animType.ordinal());
		dest.writeString(paymentContentLevel1);
		dest.writeString(paymentContentLevel2);
		dest.writeString(itemProductId);
		dest.writeString(channelId);
		dest.writeString(partnerName);
		dest.writeString(checkNonIncent + "");
	}
	
	/**
	 * Mirrors writeToParcel step for step; an ordinal outside an enum's range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void readFromParcel(Parcel parcel) {
		category = AlvirixAdView.Category.values()[parcel.readInt()];
		widgetSize = AlvirixAdView.WidgetSize.values()[parcel.readInt()];
		notiType = PushInfo.PushType.values()[parcel.readInt()];
		widgetId = parcel.readString();
		animType = AlvirixAdView.AnimationType.values()[parcel.readInt()];
		paymentContentLevel1 = parcel.readString();
		paymentContentLevel2 = parcel.readString();
		itemProductId = parcel.readString();
		channelId = parcel.readString();
		partnerName = parcel.readString();
		checkNonIncent = Boolean.parseBoolean(parcel.readString());
	}	
	
	public static final Parcelable.Creator<AdsRequest> CREATOR = new Parcelable.Creator<AdsRequest>() {
		@Override
		public AdsRequest createFromParcel(Parcel in) {
			return new AdsRequest(in);
		}

		@Override
		public AdsRequest[] newArray(int size) {
			return new AdsRequest[size];
		}

	};
		
}
