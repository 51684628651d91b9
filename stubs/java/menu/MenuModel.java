// Stand-in for the support library's MenuBuilder (type only).
package menu;

public class MenuModel {
}
