package com.velnenor.photopro.idd.core

/**
 * Marks a value whose toString is the text reported.
 */
interface IddString
