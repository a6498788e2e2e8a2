/*
 * Carries one mutable token string with value semantics: equality, hash and text form all come
 * from the token alone, and two null tokens count as equal.
 */
package app.datacollection;

import java.util.Arrays;

public final class TokenHolder {

    public String token;

    @Override
    public final boolean equals( Object obj ){
        if( !( obj instanceof TokenHolder ) ){
            return false;
        }
        else{
            return java.util.Objects.equals( this.token, ( (TokenHolder) obj ).token );
        }
    }

    @Override
    public final int hashCode(){
        return Arrays.hashCode( new Object[] { this.token } );
    }

    @Override
    public final String toString(){
        return "TokenHolder{token=" + this.token + "}";
    }

}
