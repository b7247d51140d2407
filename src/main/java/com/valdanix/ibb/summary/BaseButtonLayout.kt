package com.valdanix.ibb.summary

import android.app.Application
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.valdanix.iBlueButton.R
import com.valdanix.ibb.TheApplication
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.summary.button.PlusButtonProvider
import com.valdanix.ibb.summary.button.SummaryButton
import com.valdanix.ibb.summary.button.SummaryButtonData
import com.valdanix.ibb.summary.events.GlobalFilterEvent
import com.valdanix.ibb.util.Constants

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Abstract class representing base functionalities for the button layouts.
 */
abstract class BaseButtonLayout : LinearLayout {
  /**
   * Delivered on the main thread because re-sorting touches views; only arrives while attached,
   * see onAttachedToWindow.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMessageEvent(event: GlobalFilterEvent) {
    reSort(event.sortType)
  }

  protected abstract fun reSort(globalSortType: Constants.GlobalSortType)

  protected lateinit var inflater: LayoutInflater // LayoutInflater to inflate views.
  protected lateinit var api: Api // Reference to API for app-wide configuration and operations.

  private lateinit var myContext: Context // Context the layout was initialized with.

  /**
   * Retrieves the "plus" button from the parent provider.
   *
   * @return The "plus" button view.
   */
  fun getPlusButton(): Button {
    // Throws if setPlusButtonProvider has not been called first, because plusButtonProvider is
    // lateinit.
    return plusButtonProvider.providePlusButton()
  }

  private lateinit var plusButtonProvider: PlusButtonProvider

  /**
   * Refreshes the adapter data.
   *
   * @param row The row to refresh.
   */
  abstract fun refreshAdapter(row: Int)

  /**
   * Sets the plus button provider.
   *
   * @param plusButtonProvider The provider for the plus button.
   */
  fun setPlusButtonProvider(plusButtonProvider: PlusButtonProvider) {
    this.plusButtonProvider = plusButtonProvider
  }

  // Constructors
  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  )

  companion object {
    private val TAG = "BaseButtonLayout"
  }

  /**
   * Initializes the base button layout.
   *
   * @param context The hosting activity context.
   */
  open fun init(context: Context) {
    // Must run before the layout is used: inflater, api and myContext are lateinit and throw until
    // set here.
    this.inflater = LayoutInflater.from(context)
    orientation = VERTICAL
    showDividers = SHOW_DIVIDER_MIDDLE
    dividerDrawable = ContextCompat.getDrawable(context, R.drawable.linear_layout_separator)
    // The context must be an AppCompatActivity whose application is TheApplication with a non-null
    // api, or this throws.
    val application = (context as AppCompatActivity).application
    this.api = (application as TheApplication).api!!
    myContext = context
  }

  abstract fun setItems(summaryItemData: SummaryButtonData, listener: SummaryButton.SummaryButtonListener)
  abstract fun updateItems()

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Registration is paired with unregister on detach so a detached layout stops receiving sort
    // events.
    EventBus.getDefault().register(this)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    EventBus.getDefault().unregister(this)
  }

  fun getMyContext(): Context {
    return myContext
  }
}
