package com.lannetra.server.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept at runtime so the annotation can be read by reflection; an empty dateFormat means no date
 * pattern is given.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface OperatorLogCompar {
	/**
	 * 操作名称
	 * @return 名称
	 */
	String name();

	/**
	 * 日期格式化格式
	 * @return 格式
	 */
	String dateFormat() default "";	
}
