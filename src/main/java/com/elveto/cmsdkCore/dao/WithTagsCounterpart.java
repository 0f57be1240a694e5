package com.elveto.cmsdkCore.dao;

import com.elveto.cmsdkCore.tags.BaseTag;

/**
 * Internal interface needed for
 * {@link com.elveto.cmsdkCore.dao.DbMediaTag} to be converted to
 * {@link com.elveto.cmsdkCore.tags.BaseTag}
 */
public interface WithTagsCounterpart {

	/**
	 * Builds the matching BaseTag from this stored row.
	 */
	BaseTag getTagCopy();

}
