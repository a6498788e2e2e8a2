package app.datacollection;

import com.google.android.gms.common.internal.F_2;

import java.util.Arrays;

public final class TokenHolder {

    public String token;

    @Override
    public final boolean equals( Object obj ){
        // Equality and hash both depend on token alone, so two holders with equal tokens act as
        // the same key.
        if( !( obj instanceof TokenHolder ) ){
            return false;
        }
        else{
            return F_2.j( this.token, ( (TokenHolder) obj ).token );
        }
    }

    @Override
    public final int hashCode(){
        return Arrays.hashCode( new Object[] { this.token } );
    }

    @Override
    public final String toString(){
        D1.b_2 helper = new D1.b_2( this, 17 );
        helper.h( this.token, "token" );
        return helper.toString();
    }

}
