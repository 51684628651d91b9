// Stand-in for the support library's SubMenuBuilder (type only).
package menu;

public class SubMenuModel extends MenuModel {
}
