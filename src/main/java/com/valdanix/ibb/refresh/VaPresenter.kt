package com.valdanix.ibb.refresh

/**
 * The type of VaActivityHelper's presenter field. No code sets or calls that field, so the class
 * holds nothing.
 */
class VaPresenter
