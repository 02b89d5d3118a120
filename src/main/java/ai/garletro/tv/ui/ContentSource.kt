/*
 * Names the two places content can come from: API or USB.
 */
package ai.garletro.tv.ui

enum class ContentSource { API, USB }
