/*
 * A remote device's certificate signing request, sent as-is as the JSON body of the
 * authenticate call.
 */
package com.amazon.sidewalk.remote

import androidx.annotation.Keep
import com.google.gson.JsonObject

@Keep
public class CertificateSigningRequest(public val body: JsonObject)
