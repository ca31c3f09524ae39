package vn.alvirix.util.offers;

/**
 * The encapsulation of an offer.
 *
 */
public class OfferTicket {
    public enum ErrorType{
        //Error when there's lost or error in network
        NETWORK,
        SERVER_REFUSE //Server refuses the request
    }
    private Offer offer;
    //session code used to confirm offer
    private String sessionCode;
    //download url of the offer
    private String url;
    //offer is success
    private boolean success;
    //if offer success is false, there's error and it would be indicated here
    private ErrorType error;

    public OfferTicket(Offer of){
        this.offer = of;
    }

    public Offer getOffer() {
        return offer;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSessionCode() {
        return sessionCode;
    }

    public void setSessionCode(String sessionCode) {
        this.sessionCode = sessionCode;
    }

	public ErrorType getError() {
		return error;
	}

	public void setError(ErrorType error) {
		this.error = error;
	}
}
