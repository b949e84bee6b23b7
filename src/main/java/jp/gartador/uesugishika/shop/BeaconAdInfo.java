package jp.gartador.uesugishika.shop;

/**
 * Holder of the app's beacon ads. Only created at start: beacon ads are not in the build.
 */
public class BeaconAdInfo {
}
