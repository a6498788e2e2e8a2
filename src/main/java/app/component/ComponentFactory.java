package app.component;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import c0.j_2;
import c0.m_2;
import c0.q_2;

import d0.e;

import h0.d_2;

import w0.i_2;

public final class ComponentFactory {

    public Context context;

    /**
     * Arguments come as flags then package name, the reverse of the order
     * PackageManager.getPackageInfo takes.
     */
    public PackageInfo getPackageInfo2( int flags, String str ) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo( str, flags );
    }

    /**
     * Builds a new j_2 graph on every call; context must be set first or an IllegalStateException
     * is thrown.
     */
    public j_2 buildComponents(){
        Context context = this.context;
        if( context != null ){
            j_2 components = new j_2();
            components.a = e0.a_2.a( m_2.a );
            B.j_2 components2 = new B.j_2( context );
            components.b = components2;
            components.c = e0.a_2.a( new D1.b_2( 21, components2, new e( components2, 0 ) ) );
            // Later steps read fields back from components, so b must be assigned before c, d and
            // e are built.
            B.j_2 components3 = components.b;
            components.d = new e( components3, 1 );
            e2.a_2 a = e0.a_2.a( new A0.b_2( components3, 16 ) );
            e eVar = components.d;
            e2.a_2 a2 = e0.a_2.a( new q_2( eVar, a ) );
            components.e = a2;
            i_2 value = new i_2( 17 );
            B.j_2 components4 = components.b;
            d_2 dependency = new d_2( components4, a2, value );
            e2.a_2 components5 = components.a;
            e2.a_2 d_22 = components.c;
            // The same a2 instance fills several slots, so first, second and third all share one
            // e.
            q_2 first = new q_2( components5, d_22, dependency, a2, a2 );
            i0.j_2 second = new i0.j_2( components4, d_22, a2, dependency, components5, a2, a2 );
            d_2 third = new d_2( components5, a2, dependency, a2 );
            components.f = e0.a_2.a( new q_2( first, second, third ) );
            return components;
        }

        throw new IllegalStateException( Context.class.getCanonicalName() + " must be set" );
    }

}
