package com.norletia.pro.livetv

/** Which selector is being picked. */
private enum class Pick { COUNTRY, LANGUAGE, REGION, CATEGORY, SORT }
