/*
 * Reuses TermsOfService entirely, changing only two inherited resource fields before any lifecycle
 * method runs.
 */
package lorsadex.app;

/**
 * Cookies policy screen: a text page like TermsOfService, with its own layout and title.
 */
public class CookiesPolicy extends TermsOfService {

    public CookiesPolicy() {
        pageLayout = R.layout.activity_cookies_policy;
        pageTitle = R.string.title_activity_cookies_policy;
    }
}
