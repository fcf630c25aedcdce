package com.velnenor.photopro.idd.core

/**
 * Marks state kept beside a value that is not reported.
 */
interface IddExclude
