/*
 * Converts values between units of one category by scaling through a shared base unit, with
 * special paths for temperature (via Celsius) and fuel economy (via km/litre, inverting l/100 km),
 * converts integer text between radixes, and formats results for display. Every lookup goes
 * through category(), which searches the categories table by id. Density helpers and a list of
 * common densities convert between kilograms and litres.
 */
package com.norletia.pro.calc

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext

/** Unit and number-base conversion, including Indian land units whose
 *  (Bigha/Katha/Kani/Cent/Guntha) area differs by state. */
object Units {
    const val SQFT = 0.09290304 // exact m² per ft²

    /**
     * toBase is the multiplier that turns one of this unit into the category's base unit, so 1 ft
     * becomes 0.3048 m. In the temperature category the factor is not read, and in the number-base
     * category it holds the radix.
     */
    data class Unit(val id: String, val name: String, val toBase: Double)
    data class Category(val id: String, val name: String, val units: List<Unit>)

    private fun u(id: String, name: String, f: Double) = Unit(id, name, f)

    /**
     * Apart from the number-base list, each category starts with its base unit at factor 1.0. Area
     * factors are square-foot counts times SQFT, so each one is in square metres; "decimal" and
     * "cent" share the same factor.
     */
    val categories: List<Category> = listOf(
        Category("length", "Length", listOf(
            u("m", "Metre", 1.0), u("km", "Kilometre", 1000.0), u("cm", "Centimetre", 0.01),
            u("mm", "Millimetre", 0.001), u("mi", "Mile", 1609.344), u("yd", "Yard", 0.9144),
            u("ft", "Foot", 0.3048), u("in", "Inch", 0.0254), u("nmi", "Nautical mile", 1852.0),
            u("haat", "Haat / cubit (18 in)", 0.4572))),
        Category("area", "Area", listOf(
            u("sqm", "Square metre", 1.0), u("sqft", "Square foot", SQFT), u("sqyd", "Square yard (gaj)", 9 * SQFT),
            u("acre", "Acre", 4046.8564224), u("ha", "Hectare", 10000.0), u("sqkm", "Square kilometre", 1e6),
            u("decimal", "Decimal / sotok / satak (435.6 sq ft)", 435.6 * SQFT),
            u("katha_wb", "Katha — West Bengal (720 sq ft)", 720 * SQFT),
            u("bigha_wb", "Bigha — West Bengal (14,400 sq ft)", 14400 * SQFT),
            u("chhatak_wb", "Chhatak — West Bengal (45 sq ft)", 45 * SQFT),
            u("kani_wb", "Kani — Bengal (17,280 sq ft)", 17280 * SQFT),
            u("katha_bihar", "Kattha — Bihar (1,361.25 sq ft)", 1361.25 * SQFT),
            u("bigha_bihar", "Bigha — Bihar (27,225 sq ft)", 27225 * SQFT),
            u("dhur_bihar", "Dhur — Bihar (68.06 sq ft)", 68.0625 * SQFT),
            u("katha_assam", "Katha — Assam (2,880 sq ft)", 2880 * SQFT),
            u("bigha_assam", "Bigha — Assam (14,400 sq ft)", 14400 * SQFT),
            u("lecha_assam", "Lessa — Assam (144 sq ft)", 144 * SQFT),
            u("kani_tn", "Kani / ground — Tamil Nadu (1.32 acre)", 1.32 * 4046.8564224),
            u("cent", "Cent (435.6 sq ft)", 435.6 * SQFT),
            u("guntha", "Guntha (1,089 sq ft)", 1089 * SQFT))),
        Category("weight", "Weight", listOf(
            u("kg", "Kilogram", 1.0), u("g", "Gram", 0.001), u("mg", "Milligram", 1e-6),
            u("t", "Tonne", 1000.0), u("q", "Quintal", 100.0), u("maund", "Mon / maund (37.324 kg)", 37.3242),
            u("seer", "Ser / seer (0.933 kg)", 0.9331), u("tola", "Tola (11.664 g)", 0.0116638),
            u("lb", "Pound", 0.45359237), u("oz", "Ounce", 0.028349523), u("ct", "Carat", 0.0002))),
        Category("volume", "Volume", listOf(
            u("l", "Litre", 1.0), u("ml", "Millilitre", 0.001), u("m3", "Cubic metre", 1000.0),
            u("gal", "Gallon (US)", 3.785411784), u("galuk", "Gallon (UK)", 4.54609),
            u("cup", "Cup (US)", 0.2365882365), u("tbsp", "Tablespoon", 0.0147867648),
            u("tsp", "Teaspoon", 0.00492892159), u("floz", "Fluid ounce (US)", 0.0295735296),
            u("cft", "Cubic foot", 28.316846592))),
        Category("temp", "Temperature", listOf(
            u("c", "Celsius", 1.0), u("f", "Fahrenheit", 1.0), u("k", "Kelvin", 1.0))),
        Category("speed", "Speed", listOf(
            u("mps", "Metre/second", 1.0), u("kmh", "km/hour", 1000.0 / 3600), u("mph", "Mile/hour", 0.44704),
            u("kn", "Knot", 0.514444), u("fps", "Foot/second", 0.3048))),
        Category("time", "Time", listOf(
            u("s", "Second", 1.0), u("ms", "Millisecond", 0.001), u("min", "Minute", 60.0),
            u("h", "Hour", 3600.0), u("d", "Day", 86400.0), u("wk", "Week", 604800.0),
            u("mo", "Month (30.44 d)", 2.629746e6), u("yr", "Year (365.25 d)", 365.25 * 86400))),
        Category("data", "Data", listOf(
            u("B", "Byte", 1.0), u("bit", "Bit", 0.125), u("KB", "Kilobyte (1000)", 1e3), u("MB", "Megabyte", 1e6),
            u("GB", "Gigabyte", 1e9), u("TB", "Terabyte", 1e12), u("KiB", "Kibibyte (1024)", 1024.0),
            u("MiB", "Mebibyte", 1048576.0), u("GiB", "Gibibyte", 1073741824.0))),
        Category("energy", "Energy", listOf(
            u("J", "Joule", 1.0), u("kJ", "Kilojoule", 1000.0), u("cal", "Calorie", 4.184), u("kcal", "Kilocalorie", 4184.0),
            u("Wh", "Watt-hour", 3600.0), u("kWh", "kWh (unit)", 3.6e6), u("eV", "Electronvolt", 1.602176634e-19),
            u("BTU", "BTU", 1055.05585))),
        Category("pressure", "Pressure", listOf(
            u("Pa", "Pascal", 1.0), u("kPa", "Kilopascal", 1000.0), u("bar", "Bar", 1e5), u("atm", "Atmosphere", 101325.0),
            u("psi", "PSI", 6894.757), u("mmHg", "mmHg", 133.322), u("inHg", "inHg", 3386.39))),
        Category("power", "Power", listOf(
            u("W", "Watt", 1.0), u("kW", "Kilowatt", 1000.0), u("hp", "Horsepower (metric)", 735.49875),
            u("hpi", "Horsepower (imperial)", 745.69987), u("MW", "Megawatt", 1e6))),
        // Fuel economy: units hold factors to km/litre; l100 is its inverse,
        // handled specially in convert().
        Category("fuel", "Fuel economy", listOf(
            u("kmpl", "km/litre", 1.0), u("l100", "litre/100 km", 1.0),
            u("mpg", "Miles/gallon (US)", 0.425143707),
            u("mpguk", "Miles/gallon (UK)", 0.35400619))),
        // Number bases are converted with base(); the factor is the radix.
        Category("base", "Number base", listOf(
            u("2", "Binary", 2.0), u("8", "Octal", 8.0), u("10", "Decimal", 10.0), u("16", "Hexadecimal", 16.0)))
    )

    /**
     * first throws NoSuchElementException when no category has this id, and convert() lets that
     * propagate.
     */
    fun category(id: String) = categories.first { it.id == id }

    /**
     * Unit ids are looked up with first, so an unknown id throws rather than returning a value.
     */
    fun convert(cat: String, v: Double, from: String, to: String): Double {
        // Identical units return v untouched, even in the fuel and temperature branches, so l100
        // to l100 with 0 stays 0 rather than becoming NaN.
        if (from == to) return v
        // Fuel economy: l/100 km is the inverse of km/litre; the other units are factors to km/litre.
        if (cat == "fuel") {
            // perKm holds km per litre. For example, 5 l/100 km becomes 100 / 5 = 20 km/l, and 10
            // mpg becomes 10 × 0.425143707 ≈ 4.25 km/l. A zero l/100 km input gives NaN, which fmt
            // shows as a dash.
            val perKm = if (from == "l100") if (v == 0.0) Double.NaN else 100.0 / v
                        else v * category(cat).units.first { it.id == from }.toBase
            // Continuing the example, 20 km/l to mpg is 20 / 0.425143707 ≈ 47.04, and 20 km/l to
            // l100 is 100 / 20 = 5.
            return if (to == "l100") if (perKm == 0.0) Double.NaN else 100.0 / perKm
                   else perKm / category(cat).units.first { it.id == to }.toBase
        }
        if (cat == "temp") {
            // The input is first brought to Celsius. Any id other than f or k is treated as
            // Celsius. For example, 212 °F gives (212 − 32) × 5 / 9 = 100.
            val c = when (from) {
                "f" -> (v - 32) * 5 / 9
                "k" -> v - 273.15
                else -> v
            }
            // Converting from Celsius to the target, 100 °C gives 373.15 K or 212 °F.
            return when (to) {
                "f" -> c * 9 / 5 + 32
                "k" -> c + 273.15
                else -> c
            }
        }
        val units = category(cat).units
        // The value is scaled to the base unit and then divided by the target's factor. For
        // example, 2 km is 2000 m, and 2000 / 1609.344 ≈ 1.2427 mi.
        val base = v * units.first { it.id == from }.toBase
        return base / units.first { it.id == to }.toBase
    }

    /**
     * Any parse failure, such as a digit outside the radix, becomes null through getOrNull.
     */
    fun base(text: String, from: Int, to: Int): String? = runCatching {
        // "0b" is stripped only for radixes up to 11, because from radix 12 upward 'b' is a valid
        // digit. With that rule, "0b101" in radix 2 becomes "101".
        var s = text.trim().removePrefix("0x").let { if (from > 11) it else it.removePrefix("0b") }
        // This return leaves base() directly, because runCatching is inline.
        if (s.isBlank()) return null
        // For example, "0xff" read in radix 16 is 255, and written in radix 2 it is "11111111".
        // Letter digits are uppercased, so 255 in radix 16 becomes "FF".
        BigInteger(s, from).toString(to).uppercase()
    }.getOrNull()

    fun fmt(v: Double): String = when {
        // NaN results, such as those from zero fuel inputs, display as a dash.
        v.isNaN() || v.isInfinite() -> "—"
        // Nonzero magnitudes of 1e12 or more, or below 1e-6, use six-decimal scientific notation.
        // For example, 1.5e-7 becomes "1.500000e-07".
        v != 0.0 && (kotlin.math.abs(v) >= 1e12 || kotlin.math.abs(v) < 1e-6) -> "%.6e".format(v)
        else -> BigDecimal(v).round(MathContext(10)).stripTrailingZeros().toPlainString()
    }

    // Density conversions (density in kg/L).
    fun kgToLitres(kg: Double, density: Double) = kg / density
    /**
     * This is the inverse of kgToLitres. For example, 1 L of ghee at a density of 0.91 weighs 0.91
     * kg.
     */
    fun litresToKg(l: Double, density: Double) = l * density

    /**
     * Each pair is a label and a density in kg/L, in the form the density parameter of kgToLitres
     * and litresToKg expects.
     */
    val densities: List<Pair<String, Double>> = listOf(
        "Water" to 1.0, "Milk" to 1.03, "Cooking oil" to 0.92, "Ghee" to 0.91, "Honey" to 1.42,
        "Petrol" to 0.74, "Diesel" to 0.832, "Rice (raw)" to 0.85, "Wheat flour (atta)" to 0.593,
        "Sugar" to 0.85, "Salt" to 1.20, "Sand (dry)" to 1.60, "Cement" to 1.44)
}
