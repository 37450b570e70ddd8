/*
 * Holds a guide's numeric id and the product identifier that the REST calls send.
 */
package com.sydato.persistence.guideset.guide

class Guide(val guideId: Long, val productIdentifier: String)
