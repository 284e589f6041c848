/*
 * Resolves generated enums by simple class name at runtime and translates between constant names
 * and the integer held in each constant's "code" field, all through reflection. Each public method
 * tries the package prefixes in order, treats ClassNotFoundException as "try the next one", and
 * stops at the first prefix whose class loads. A loaded class that is not an enum, or that lacks
 * the requested item, code field or code, fails at once instead of falling through to later
 * prefixes. When no prefix yields a class, an IllegalStateException lists the searched packages;
 * nothing is cached between calls.
 */
package cz.nn.common.basic.enums;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class can be used as adapter for generated enums looked up by their class name.
 */
public class EnumAdapter {

	/**
	 * Order matters: the first prefix whose class exists wins, so an enum with the same simple
	 * name in a later package is never reached.
	 */
	private static final String[] PACKAGE_PREFIXES = new String[] {
			"cz.nn.netspeaker.common.gen.enums.",
			"cz.nn.netstar.common.gen.enums."
	};
	
	/**
	 * This method return enum code of the enum value
	 */
	public static int code(String enumClass, String enumItem) {
		// For example, code("CcEDestType", "USER") first loads
		// "cz.nn.netspeaker.common.gen.enums.CcEDestType" and tries the netstar prefix only if
		// that class is not found.
		for (String packagePrefix : PACKAGE_PREFIXES) {
			String canonName = packagePrefix + enumClass;
			try {
				Class<?> clazz = Class.forName(canonName);
				if (!clazz.isEnum()) throw new IllegalStateException(canonName + " is not an enum");
				Field field;
				try {
					// Enum constants are static fields named by their identifier, so the item must
					// match that identifier exactly, including case.
					field = clazz.getDeclaredField(enumItem);
				} catch (NoSuchFieldException e1) {
					throw new IllegalStateException("Found enum " + clazz + " but it hasn't item " + enumItem);
				}catch (SecurityException e1) {
					throw new IllegalStateException(e1);
				}
				try {
					field.setAccessible(true);
					// Passing null as the target works because the constant's field is static;
					// setAccessible allows the read whatever its visibility.
					Object constant = field.get(null);
					Class<?> constantClass = constant.getClass();
					// The lookup uses the constant's runtime class, so "code" has to be declared
					// on that class for the read to succeed.
					Field codeField = constantClass.getDeclaredField("code");
					codeField.setAccessible(true);
					Object value = codeField.get(constant);
					// Reflection boxes an int field to Integer; a field of another type raises
					// ClassCastException, which none of the catches convert.
					return ((Integer)value).intValue();
				}catch (NoSuchFieldException e1) {
					throw new IllegalStateException("Found enum " + clazz + " but it hasn't field code");
				}catch (SecurityException | IllegalArgumentException | IllegalAccessException e1) {
					throw new IllegalStateException("Found enum " + clazz + " but unable to get value from field code", e1);
				}
			} catch (ClassNotFoundException e) {
				// not in this package, try the next one
			}
		}
		throw new IllegalStateException("Unable to find enum " + enumClass + " among packages " + Arrays.stream(PACKAGE_PREFIXES).collect(Collectors.toList()));
	}

	/**
	 * This method return name of the enum value
	 */
	public static String name(String enumClass, int code) {
		for (String packagePrefix : PACKAGE_PREFIXES) {
			String canonName = packagePrefix + enumClass;
			try {
				Class<?> clazz = Class.forName(canonName);
				if (!clazz.isEnum()) throw new IllegalStateException(canonName + " is not an enum");
				Object[] enumConstants = clazz.getEnumConstants();
				// Constants are scanned in declaration order, so when two constants share a code
				// the first one declared is returned.
				for (Object constant : enumConstants) {
					try {
						Class<?> constantClass = constant.getClass();
						Field codeField = constantClass.getDeclaredField("code");
						codeField.setAccessible(true);
						Object value = codeField.get(constant);
						// The name comes from toString, which equals the constant name unless the
						// enum overrides it.
						if (((Integer)value).intValue() == code) return constant.toString();
					}catch (NoSuchFieldException e1) {
						throw new IllegalStateException("Found enum " + clazz + " but it hasn't field code");
					}catch (SecurityException | IllegalArgumentException | IllegalAccessException e1) {
						throw new IllegalStateException("Found enum " + clazz + " but unable to get value from field code", e1);
					}
				}
				// Reaching this point means the class was found but no constant matched, so later
				// prefixes are not searched.
				throw new IllegalStateException("Found enum " + clazz + " but it hasn't code " + code);
			} catch (ClassNotFoundException e) {
				// not in this package, try the next one
			}
		}
		throw new IllegalStateException("Unable to find enum " + enumClass + " among packages " + Arrays.stream(PACKAGE_PREFIXES).collect(Collectors.toList()));
	}
	
	/**
	 * This method return list of names for the specific enum class
	 */
	public static List<String> listNames(String enumClass) {
		// Only the first class that loads fills this list, so names are never merged across
		// packages.
		List<String> resultList = new ArrayList<String>();
		for (String packagePrefix : PACKAGE_PREFIXES) {
			String canonName = packagePrefix + enumClass;
			try {
				Class<?> clazz = Class.forName(canonName);
				if (!clazz.isEnum()) throw new IllegalStateException(canonName + " is not an enum");
				Object[] enumConstants = clazz.getEnumConstants();
				for (Object constant : enumConstants) {
					resultList.add(constant.toString());
				}
				return resultList;
			} catch (ClassNotFoundException e) {
				// not in this package, try the next one
			}
		}
		throw new IllegalStateException("Unable to find enum " + enumClass + " among packages " + Arrays.stream(PACKAGE_PREFIXES).collect(Collectors.toList()));
	}
	
	/**
	 * This method return list of names and code for the specific enum class
	 */
	public static List<NameCode> listNamesCodes(String enumClass) {
		List<NameCode> resultList = new ArrayList<NameCode>();
		for (String packagePrefix : PACKAGE_PREFIXES) {
			String canonName = packagePrefix + enumClass;
			try {
				Class<?> clazz = Class.forName(canonName);
				if (!clazz.isEnum()) throw new IllegalStateException(canonName + " is not an enum");
				Object[] enumConstants = clazz.getEnumConstants();
				for (Object constant : enumConstants) {
					NameCode nameCode = new NameCode();
					Class<?> constantClass = constant.getClass();
					try {
						nameCode.name = constant.toString();
					}catch (IllegalArgumentException e1) {
						throw new IllegalStateException("Found enum " + clazz + " but unable to get value from field name", e1);
					}
					try {
						Field codeField = constantClass.getDeclaredField("code");
						codeField.setAccessible(true);
						// The (int) cast unboxes through Integer, so the field must hold an int or
						// Integer.
						nameCode.code = (int)codeField.get(constant);
					} catch (NoSuchFieldException e1) {
						throw new IllegalStateException("Found enum " + clazz + " but it hasn't field code");
					}catch (IllegalArgumentException | IllegalAccessException e1) {
						throw new IllegalStateException("Found enum " + clazz + " but unable to get value from field code", e1);
					}
					resultList.add(nameCode);
				}
				return resultList;
			} catch (ClassNotFoundException e) {
				// not in this package, try the next one
			}
		}
		throw new IllegalStateException("Unable to find enum " + enumClass + " among packages " + Arrays.stream(PACKAGE_PREFIXES).collect(Collectors.toList()));
	}	
	
	
	/**
	 * Helper class for list of names and code for the specific enum class
	 */
	public static class NameCode {
		
		/**
		 * Both fields are public and are set directly by listNamesCodes.
		 */
		public String name;
		public int code;
		
		@Override
		public String toString() {
			return "NameCode [name=" + name + ", code=" + code + "]";
		}		
	}
	
	public static void main(String[] args) {
		// Runs a single lookup and discards the result; an IllegalStateException escapes if the
		// enum or its item cannot be resolved.
		code("CcEDestType", "USER");
	}
}
