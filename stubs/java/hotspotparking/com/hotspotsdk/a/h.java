// Stand-in for the partner validation SDK's 4-tuple (a beacon tick), under the names the app calls:
// a() .. d() give the four values.
package hotspotparking.com.hotspotsdk.a;

public final class h<A, B, C, D> {
    private final A first;
    private final B second;
    private final C third;
    private final D fourth;

    public h(A first, B second, C third, D fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public A a() {
        return first;
    }

    public B b() {
        return second;
    }

    public C c() {
        return third;
    }

    public D d() {
        return fourth;
    }
}
