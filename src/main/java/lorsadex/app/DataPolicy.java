/*
 * Reuses TermsOfService entirely, changing only two inherited resource fields in the constructor.
 */
package lorsadex.app;

/**
 * Data policy screen: a text page like TermsOfService, with its own layout and title.
 */
public class DataPolicy extends TermsOfService {

    public DataPolicy() {
        pageLayout = R.layout.activity_data_policy;
        pageTitle = R.string.title_activity_data_policy;
    }
}
