/*
 * Reuses TermsOfService entirely, changing only its two inherited resource fields.
 */
package lorsadex.app;

/**
 * FAQ screen: a text page like TermsOfService, with its own layout and title.
 */
public class Faq extends TermsOfService {

    public Faq() {
        pageLayout = R.layout.activity_faq;
        pageTitle = R.string.title_activity_faq;
    }
}
