/*
 * Gson model of a version reply whose download link may be null.
 */
package com.lorvebex.casino.models

import com.google.gson.annotations.Expose

class Version(@Expose val download: String?)
