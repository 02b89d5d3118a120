/*
 * Wraps a TvLogHttpError in an exception whose message comes from describe().
 */
package ai.garletro.tv.logging

class TvLogHttpException(val error: TvLogHttpError) : Exception(error.describe())
