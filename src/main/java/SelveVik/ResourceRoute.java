/*
 * Describes one route by its segment, title, prefix and alias, builds the prefixed path, and
 * matches an incoming route string against alias, segment or full path.
 */
package SelveVik;

class ResourceRoute {
    public String segment;
    public String title;
    public String prefix;
    public String alias;

    public ResourceRoute() {
        this.segment = "";
        this.title = "";
        this.prefix = "";
        this.alias = "";
    }

    public ResourceRoute(String route) {
        this.segment = route;
        this.title = "";
        this.prefix = "";
        this.alias = route;
    }

    public ResourceRoute(String title, String route, String prefix, String alias) {
        this.segment = route;
        this.title = title;
        this.prefix = prefix;
        this.alias = alias;
    }

    /**
     * 获取访问路由组成
     * @return 路由带有前缀
     */
    public String getFullPath() {
        // Prefix "api" with segment "users" gives "api/users", and prefix "api/" gives the same.
        // An empty prefix gives just "users".
        String segment = this.segment;
        if (this.prefix.length() > 0 &&
                !this.prefix.endsWith("/")) {
            segment = "/" + segment;
        }
        return this.prefix + segment;
    }

    public boolean matches(String urlRoute) {
        // All three comparisons ignore case. A null urlRoute fails the first two and then throws
        // NullPointerException at the third.
        return this.alias.equalsIgnoreCase(urlRoute) ||
                this.segment.equalsIgnoreCase(urlRoute) ||
                urlRoute.equalsIgnoreCase(this.getFullPath());
    }
}
