/*
 * One contract rate option: its id, name and two descriptions.
 */
package com.renmedex.model.misc

data class RateOption(
    val id: String,
    val name: String,
    val description: String,
    val shortDescription: String
)
