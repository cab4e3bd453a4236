/*
 * Only holds the names of the four user values that parental controls use; the private constructor
 * keeps the class from being created, and the rating values are in pContentRating's text form.
 */
package tv.selridor.fwrk.safety;

/**
 * The parental controls of a user: the values of a registered user that limit what the user may
 * watch, set by an administrator.
 */
public class pParentalControls {
    /**
     * The names of the user's values: whether the controls apply, the country whose rating systems
     * they use (ISO code, see pContentRating.getCountryISOCodes()), and the highest film and TV
     * ratings allowed (their iTunes form "system|label|score|").
     */
    public static final String[] PROP_NAMES = {
        "parental.controls.enabled", "parental.controls.country", "parental.controls.movie", "parental.controls.tv"
    };

    private pParentalControls() {
    }
}
