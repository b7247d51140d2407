package com.valdanix.ibb.summary;

import android.util.Log;

import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;

public class MedlineHelper {
    private MedlineHelperListener listener;
    private Presenter presenter;
    private String TAG = MedlineHelper.class.getSimpleName();

    public MedlineHelper(Presenter presenter, MedlineHelperListener listener) {
        this.listener = listener;
        this.presenter = presenter;
    }

    /**
     * True only for one or more ASCII letters. An empty string, digits or accented letters all
     * give false.
     */
    public boolean isAlpha(String name) {
        return name.matches("[a-zA-Z]+");
    }

    public void getMedlinePlusTargetUrl(String codeTitle, String codeValue, Api.Standard codeSystemAsEnum, String codeSystem, String altCodeValue, Api.Standard altCodeStandard) {

        // The lookup uses only the first word of a term, plus the second word when it is purely
        // alphabetic; on a 404 a second attempt or the alternate code is tried before falling back
        // to the default medline page.
        StringBuffer codeTitleText = new StringBuffer();
        StringBuffer codeValueText = new StringBuffer();
        StringBuffer codeTitleFirstWord = new StringBuffer();
        StringBuffer codeTitleFirstWordFirstAttempt = new StringBuffer();

        if (codeSystemAsEnum == Api.Standard.use_text) {

            // commas are treated as word separators, i.e.
            //  '18099001,Intestinal structure,SNOMED CT' becomes '18099001 Intestinal structure SNOMED CT'
            codeValueText.append(codeValue.replaceAll(",", " "));
            String[] names = codeValueText.toString().split(" ");

            // split never returns an empty array for a non-empty input, but if the text is only
            // spaces, names[0] is "".
            codeTitleText.append(names[0]);
            codeTitleFirstWordFirstAttempt.append(names[0]);

            // add trailing word if alphabetic
            if (names.length > 1 && isAlpha(names[1])) {
                codeTitleText.append(" ");
                codeTitleText.append(names[1]);
            }

            codeTitleFirstWord.append(names[0]);

        } else {

            // clean codeTitle
            String newCodeTitle = codeTitle == null ? "" : codeTitle;
            String[] names = newCodeTitle.toString().split(" ");
            //
            codeTitleFirstWord.append(names[0].replace(",", ""));

            codeTitleFirstWordFirstAttempt.append(names[0]);

            // add trailing word if alphabetic
            if (names.length > 1 && isAlpha(names[1])) {
                codeTitleFirstWord.append(" ");
                codeTitleFirstWord.append(names[1]);
            }

            codeTitleText.append(codeValue);
        }

        // First lookup. Its listener runs one fallback chain that ends either in a Medline page or
        // in the default portal page.
        presenter.getMedlineUrl(codeTitleFirstWord.toString(), codeSystemAsEnum, codeTitleText.toString(), codeSystem, new Api.UrlListener() {
            @Override
            public void onSuccess(String url, String title) {

                listener.onShowMedlineWeb(title, url.toString());

            }

            @Override
            public void onFailure(ApiError apiError) {
                // on a 404 retry with a second attempt or the alt code
                if (apiError.getCode() == 404) {

                    if (codeSystemAsEnum == Api.Standard.use_text) {

                        // retry with the first word inside parentheses, if any,
                        // i.e. 'Swelling of limb (finding)' -> 'finding'
                        String codeRefCodeTitleLast = codeValueText.toString();
                        // indexOf finds the first "(" and the first ")" that follows it.
                        if (codeRefCodeTitleLast.indexOf("(") != -1 && codeRefCodeTitleLast.indexOf(")", codeRefCodeTitleLast.indexOf("(")) != -1) {
                            String lastItemInParens = codeRefCodeTitleLast.substring(codeRefCodeTitleLast.indexOf("(") + 1, codeRefCodeTitleLast.indexOf(")", codeRefCodeTitleLast.indexOf("(")));
                            if (lastItemInParens != null) {
                                String[] namesInParens = (lastItemInParens).split(" ");
                                // just use first word
                                if (namesInParens.length > 0) {
                                    codeTitleFirstWordFirstAttempt.setLength(0);
                                    codeTitleFirstWordFirstAttempt.append(namesInParens[0]);
                                }
                            }
                        }

                        // Second and final text attempt. It uses the parenthesised word if one was
                        // found, otherwise the original first word, and any failure shows the
                        // default page.
                        presenter.getMedlineUrl("", codeSystemAsEnum, codeTitleFirstWordFirstAttempt.toString(), codeSystem, new Api.UrlListener() {
                            @Override
                            public void onSuccess(String url, String title) {
                                listener.onShowMedlineWeb(title, url.toString());
                            }

                            @Override
                            public void onFailure(ApiError apiError) {
                                listener.showDefaultMedlineWeb(HMContext.PORTAL_RESOURCE_URL, "https://medlineplus.gov/");
                            }
                        });
                        return;
                    } else {
                        // not using_text, try the alt code
                        // Without both an alternate standard and an alternate value there is
                        // nothing to retry, so the default page is shown straight away.
                        if (altCodeStandard == null) {

                            // no alt code, just show medlineplus
                            listener.showDefaultMedlineWeb(HMContext.PORTAL_RESOURCE_URL, "https://medlineplus.gov/");
                            return;
                        } else {
                            if (altCodeValue == null) {
                                listener.showDefaultMedlineWeb(HMContext.PORTAL_RESOURCE_URL, "https://medlineplus.gov/");
                                return;
                            } else {
                                // look up alt code before showing the default medline page
                                handleAlternateCode(altCodeStandard, altCodeValue, codeSystem, new Api.UrlListener() {
                                    @Override
                                    public void onSuccess(String url, String title) {
                                        listener.onShowMedlineWeb(title, url.toString());
                                    }

                                    @Override
                                    public void onFailure(ApiError apiError) {
                                        Log.d(TAG, "onFailure=" + apiError.getCode() + ", message=" + apiError.getMessage());
                                        listener.showDefaultMedlineWeb(HMContext.PORTAL_RESOURCE_URL, "https://medlineplus.gov/");
                                    }
                                });

                            }
                        }
                    }
                } else {
                    // any other error shows the default page
                    listener.showDefaultMedlineWeb(HMContext.PORTAL_RESOURCE_URL, "https://medlineplus.gov/");

                }

                // Only reached on the alternate-code path and for non-404 errors; the text-retry
                // path returns before this line.
                Log.d(TAG, "onFailure=" + apiError.getCode() + ", message=" + apiError.getMessage());

            }
        });
    }

    /**
     * Passes the alternate code as the lookup text with an empty title.
     */
    private void handleAlternateCode(Api.Standard altCodeSystemAsEnum, String altCodeText, String codeSystem,
                                     Api.UrlListener urlListener) {
        // api call
        presenter.getMedlineUrl("", altCodeSystemAsEnum, altCodeText, codeSystem, urlListener);
    }

    public interface MedlineHelperListener {

        void onShowMedlineWeb(String title, String urlString);

        void showDefaultMedlineWeb(String title, String url);
    }
}
