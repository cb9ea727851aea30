/*
 * Holds the fixed strings the app builds its web and API addresses from: a base domain, media
 * folders and request paths. A few entries are full addresses with a scheme, while most are
 * relative paths with none and need a base before use. defaultDomain ends in a slash and no
 * relative path starts with one, so plain concatenation joins them with exactly one slash.
 */
package com.zensaren.zensaren.models;

public class Constants {

    //Dominios
    public static final String defaultDomain = "https://campus.example/";

    //Avatar Path
    public static final String avatarPath = "https://storage.googleapis.com/app-media/avatars/";
    //API PATHS
    public static final String loginPath = "api/v2/user/login/";
    public static final String signupPath = "https://app.campus.example/signup.php?idSchool=1";
    public static final String resetPwdPath = "https://campus.example/app/password-forgot.php";
    public static final String tokenPath = "api/v2/token/upd/";
    public static final String termsOfServicePath = "app/terms-of-service.php";
    public static final String privacyPolicyPath = "app/privacy-policy.php";
    public static final String preferencesPath = "app/settings.php";
    public static final String reportsConfigPath = "app/support.php";
    public static final String pwdConfigPath = "app/password.php";
    public static final String contactPath = "app/contact.php";
    public static final String statsPath = "app/stats.php";
    public static final String calendarPath = "app/events.php";
    public static final String infoPath = "api/v2/user/get/";
    public static final String feedPath = "api/v2/feed/get/";
    public static final String functionsPath = "api/v2/function/get/";
    /**
     * Holds the same string as functionsPath.
     */
    public static final String subFunctionsPath = "api/v2/function/get/";
    public static final String notificationsPath = "api/v2/notification/get/";
    public static final String photosPath = "api/v2/gallery/get/";
    public static final String branchOfficesPath = "api/v2/branch-office/lst/";
    public static final String galleryPath = "api/v2/gallery/lst/";
    public static final String likesPath = "api/v2/gallery/likes/";
    public static final String popupPath = "api/v2/popup/get/";

    //Images
    public static final String logoPath = "https://storage.googleapis.com/app-media/images/logos/logo-small-";

    /**
     * Same value as the idSchool query parameter in signupPath.
     */
    public static final String idSchool = "1";
}
