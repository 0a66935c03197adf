/*
 * Room entity for a surface keyed by surfaceId. It carries an origin latitude and longitude, an
 * app key, a floor, correction and scaling factors, and type, zoom and versions values.
 * getLatScale and getLngScale turn the origin latitude into metres per degree of latitude and of
 * longitude using cosine series, and they cache both results in fields Room ignores. Equality and
 * hashing use only the identity and origin fields.
 */
package net.pelvevik.android.core.modules;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Objects;

@SuppressWarnings("unused")
@Entity
public final class Surface {
	@PrimaryKey
	@NonNull
	private String surfaceId;

	private String name;
	private double originLat;
	private double originLng;
	private String appKey;
	private Double xCorrectionScale;
	private Double yCorrectionScale;
	private Integer floor;
	private boolean geoConversion;

	private String type;
	private Integer versions;
	private Integer zoom;
	private Double maxX;
	private Double minY;
	private Double xScalingFactor;
	private Double yScalingFactor;

	@Ignore
	private Double cachedLatScale;
	@Ignore
	private Double cachedLngScale;

	public Surface(String surfaceId, String name, double originLat, double originLng, String appKey,
	               Integer floor, boolean geoConversion, Double xCorrectionScale, Double yCorrectionScale
	               , String type, Integer versions, Integer zoom, Double maxX, Double minY, Double xScalingFactor, Double yScalingFactor) {
		this.surfaceId = surfaceId;
		this.name = name;
		this.originLat = originLat;
		this.originLng = originLng;
		this.appKey = appKey;
		this.floor = floor;
		this.geoConversion = geoConversion;
		this.xCorrectionScale = xCorrectionScale;
		this.yCorrectionScale = yCorrectionScale;
		this.type = type;
		this.versions = versions;
		this.zoom = zoom;
		this.maxX = maxX;
		this.minY = minY;
		this.xScalingFactor = xScalingFactor;
		this.yScalingFactor = yScalingFactor;
	}

	public String getSurfaceId() {
		return surfaceId;
	}

	public void setSurfaceId(String surfaceId) {
		this.surfaceId = surfaceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getOriginLat() {
		return originLat;
	}

	public void setOriginLat(double originLat) {
		this.originLat = originLat;
		// Clearing one cache is enough, because both getters recompute the pair whenever either
		// cache is null.
		cachedLatScale = null;
	}

	public double getOriginLng() {
		return originLng;
	}

	public void setOriginLng(double originLng) {
		// originLng appears in neither scale formula, so the caches stay valid when it changes.
		this.originLng = originLng;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public Integer getFloor() {
		return floor;
	}

	public void setFloor(Integer floor) {
		this.floor = floor;
	}

	public boolean isGeoConversion() {
		return geoConversion;
	}

	public void setGeoConversion(boolean geoConversion) {
		this.geoConversion = geoConversion;
	}

	public Double getXCorrectionScale() {
		return xCorrectionScale;
	}

	public void setXCorrectionScale(Double xCorrectionScale) {
		this.xCorrectionScale = xCorrectionScale;
	}

	public Double getYCorrectionScale() {
		return yCorrectionScale;
	}

	public void setYCorrectionScale(Double yCorrectionScale) {
		this.yCorrectionScale = yCorrectionScale;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getVersions() {
		return versions;
	}

	public void setVersions(Integer versions) {
		this.versions = versions;
	}

	public Integer getZoom() {
		return zoom;
	}

	public void setZoom(Integer zoom) {
		this.zoom = zoom;
	}

	public Double getMaxX() {
		return maxX;
	}

	public void setMaxX(Double maxX) {
		this.maxX = maxX;
	}

	public Double getMinY() {
		return minY;
	}

	public void setMinY(Double minY) {
		this.minY = minY;
	}

	public Double getXScalingFactor() {
		return xScalingFactor;
	}

	public void setXScalingFactor(Double xScalingFactor) {
		this.xScalingFactor = xScalingFactor;
	}

	public Double getYScalingFactor() {
		return yScalingFactor;
	}

	public void setYScalingFactor(Double yScalingFactor) {
		this.yScalingFactor = yScalingFactor;
	}

	/**
	 * Coefficients in metres: the latitude series uses even multiples of the latitude, and the
	 * longitude series uses odd multiples.
	 */
	private static final double LAT_COEF_COS0 = 111132.95255, LAT_COEF_COS2 = -559.84957, LAT_COEF_COS4 = 1.17514, LAT_COEF_COS6 = -0.0023;
	private static final double LNG_COEF_COS1 = 111412.87733, LNG_COEF_COS3 = -93.50412, LNG_COEF_COS5 = 0.11774, LNG_COEF_COS7 = -0.000165;

	public Double getLatScale() {
		// A missing cache on either side recomputes both, so the pair always comes from the same
		// originLat.
		if (cachedLatScale == null || cachedLngScale == null) {
			cachedLatScale = computeLatScale();
			cachedLngScale = computeLngScale();
		}

		return cachedLatScale;
	}

	public Double getLngScale() {
		if (cachedLatScale == null || cachedLngScale == null) {
			cachedLatScale = computeLatScale();
			cachedLngScale = computeLngScale();
		}

		return cachedLngScale;
	}

	// Metres per degree of latitude at the origin latitude
	private double computeLatScale() {
		// Each term converts degrees to radians by multiplying by PI/180. At latitude 0 every
		// cosine is 1, giving 111132.95255 - 559.84957 + 1.17514 - 0.0023 = 110574.27582. At 90
		// the second and fourth terms change sign, giving 111693.97956.
		return LAT_COEF_COS0 +
				LAT_COEF_COS2 * Math.cos(originLat * 2 * Math.PI / 180) +
				LAT_COEF_COS4 * Math.cos(originLat * 4 * Math.PI / 180) +
				LAT_COEF_COS6 * Math.cos(originLat * 6 * Math.PI / 180);
	}


	// Metres per degree of longitude at the origin latitude
	private double computeLngScale() {
		// At latitude 0 the sum is 111412.87733 - 93.50412 + 0.11774 - 0.000165 = 111319.490785.
		// At 90 every odd multiple of 90 degrees has a cosine of about 0, so the scale falls to
		// nearly zero at the poles.
		return LNG_COEF_COS1 * Math.cos(originLat * Math.PI / 180) +
				LNG_COEF_COS3 * Math.cos(originLat * 3 * Math.PI / 180) +
				LNG_COEF_COS5 * Math.cos(originLat * 5 * Math.PI / 180) +
				LNG_COEF_COS7 * Math.cos(originLat * 7 * Math.PI / 180);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Surface surface = (Surface) o;

		// Double.compare treats NaN as equal to itself and 0.0 and -0.0 as different, which
		// matches how the boxed Doubles hash in hashCode.
		if (Double.compare(surface.originLat, originLat) != 0) return false;
		if (Double.compare(surface.originLng, originLng) != 0) return false;
		if (geoConversion != surface.geoConversion) return false;
		if (!surfaceId.equals(surface.surfaceId)) return false;
		if (!name.equals(surface.name)) return false;
		if (!appKey.equals(surface.appKey)) return false;
		// Only these seven fields count, so two surfaces that differ only in type, versions, zoom,
		// maxX, minY or the correction and scaling factors are equal.
		return Objects.equals(floor, surface.floor);
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, so mutating any of them while the
		// surface sits in a hash-based collection makes it unfindable there.
		return Objects.hash(surfaceId, name, originLat, originLng, appKey, floor, geoConversion);
	}

	// Decodes an obfuscated string: characters are XOR-ed from the end, alternating between two keys.
	public static String decode(Object encoded) {
		// Processes the string backwards two characters at a time with its own pair of keys; an
		// odd-length input ends with the first character handled alone before the break.
		String source = (String) encoded;
		int length = source.length();
		char[] chars = new char[length];
		int index = length - 1;
		while (index >= 0) {
			char current = source.charAt(index);
			int next = index - 1;
			chars[index] = (char) (current ^ 0x42);
			if (next < 0) {
				break;
			}
			index = next - 1;
			chars[next] = (char) (source.charAt(next) ^ 0x12);
		}
		return new String(chars);
	}
}
