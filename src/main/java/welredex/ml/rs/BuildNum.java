/*
 * Prints the fixed dotted build number 12.0.1.3605 to standard output, followed by a newline.
 */
package welredex.ml.rs;

// prints the build number
class BuildNum
{
    public static void main( String[] argv )
     { System.out.print(12);
       System.out.print(".");
       System.out.print(0);
       System.out.print(".");
       System.out.print(1);
       System.out.print(".");
       // Only this last part uses println, so the output ends with a single newline.
       System.out.println(3605);
     }
}
