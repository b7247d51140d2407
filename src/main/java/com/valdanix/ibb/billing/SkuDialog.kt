/*
 * Shows a subscription offer screen with up to two plans, taken from the parcelable SkuDetails
 * extras "key_data" and "key_data2" and written into the monthly and yearly text views. Tapping
 * either plan's container ends the activity with RESULT_OK, while "not now" ends it without
 * setting a result. A help link is attached to a fixed character range of the instructions string,
 * opening in a Custom Tab.
 */
package com.valdanix.ibb.billing

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import com.valdanix.ibb.common.BaseActivity
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.TheApplication

class SkuDialog : BaseActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sku_details)
        // The cast requires the application object to be a TheApplication; any other application
        // class throws ClassCastException here.
        api = (application as TheApplication).api
        intent?.apply {
            // Either extra may be absent; getParcelableExtra then returns null and the matching
            // block below is skipped.
            var sku1 = getParcelableExtra<SkuDetails>("key_data")
            var sku2 = getParcelableExtra<SkuDetails>("key_data2")
            // When an extra is null its four text views keep whatever text the layout gives them.
            sku1?.let { skuDetails ->
                findViewById<TextView>(R.id.title_monthly_tv).text = skuDetails.title
                findViewById<TextView>(R.id.description_monthly_tv).text = skuDetails.description
                findViewById<TextView>(R.id.price_monthly_tv).text = skuDetails.price
                findViewById<TextView>(R.id.currency_monthly_tv).text = skuDetails.priceCurrencyCode
            }

            sku2?.let { skuDetails ->
                findViewById<TextView>(R.id.title_yearly_tv).text = skuDetails.title
                findViewById<TextView>(R.id.description_yearly_tv).text = skuDetails.description
                findViewById<TextView>(R.id.price_yearly_tv).text = skuDetails.price
                findViewById<TextView>(R.id.currency_yearly_tv).text = skuDetails.priceCurrencyCode
            }

            // Both purchase containers set the same result, RESULT_OK with an empty Intent, so the
            // result carries no plan data.
            findViewById<View>(R.id.monthly_purchase_container).setOnClickListener {
                this@SkuDialog.setResult(
                    Activity.RESULT_OK,
                    Intent()
                )
                finish()
            }
            findViewById<View>(R.id.yearly_purchase_container).setOnClickListener {
                this@SkuDialog.setResult(
                    Activity.RESULT_OK,
                    Intent()
                )
                finish()
            }
            // No setResult call here, so the caller receives the activity's default result,
            // RESULT_CANCELED.
            findViewById<View>(R.id.not_now).setOnClickListener {
                finish()
            }

            // The span covers characters 69 up to but not including 92. The string resource must
            // be at least 92 characters long or setSpan throws, and editing the text shifts which
            // words are clickable.
            val spannable = SpannableString(resources.getString(R.string.skudialog_expiry_rules))
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(textView: View) {
                    val intent = CustomTabsIntent.Builder().build()
                    intent.launchUrl(
                        /* context = */ this@SkuDialog,
                        /* url = */ Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=en")
                    )
                }

                // Keeps the link's colour from the default drawing but removes its underline.
                override fun updateDrawState(textPaint: TextPaint) {
                    super.updateDrawState(textPaint)
                    textPaint.isUnderlineText = false
                }
            }, 69, 92, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)


            findViewById<TextView>(R.id.subscription_instructions_tv).apply {
                text = spannable
                // Without LinkMovementMethod the ClickableSpan would draw but never receive taps.
                movementMethod = LinkMovementMethod.getInstance()
                highlightColor = Color.BLUE
            }
        }
    }

    /**
     * Passing 0 for both animations suppresses the transition when this screen leaves the
     * foreground.
     */
    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }
}
