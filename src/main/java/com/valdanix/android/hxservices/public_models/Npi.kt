/*
 * Empty interface that declares no members for implementers.
 */
package com.valdanix.android.hxservices.public_models

interface Npi {
}
