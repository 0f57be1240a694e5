/*
 * Plain enum with three constants and no fields or methods.
 */
package com.alletec.doris.entity;

/**
 * Kind of media a Source holds; the names are those of the app's player VideoType.
 */
public enum VideoType {
  VOD,
  LIVE,
  LOADING_INDICATOR
}
