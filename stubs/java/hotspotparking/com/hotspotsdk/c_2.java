// Stand-in for the partner validation SDK's factory interface, under the name the app calls (c_2).
package hotspotparking.com.hotspotsdk;

public interface c_2<T> {
    T create();
}
