package com.norletia.pro.livetv

/** Which selector is being picked. */
internal enum class Pick { COUNTRY, LANGUAGE, REGION, CATEGORY, SORT }
