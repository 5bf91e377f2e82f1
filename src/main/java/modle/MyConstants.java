/*
 * Gathers fixed values shared by the program as static final fields: a coin-count key, ad unit
 * identifiers, publisher contact details, a privacy policy address, a search tag and one integer.
 */
package modle;

public class MyConstants {

    public static final String COINS="coincount";
   public static final String AD_UNIT_IDC="YOUR_AD_UNIT_ID";
   public static final String AD_VIDEO="YOUR_VIDEO_AD_ID";
    public static final String PUb = "Example Publisher";
    public static final String EMAIL = "contact@mail.example";
    public static final String PRIVACYPOLICY="https://privacy.example/privacy-policy";
    public static final String SEACH_TAG_REACOMED="动态壁纸";
    public static final int RECON_NO=26;


}
