/*
 * Serves GET /root by handing the view name index to Spring's view resolution.
 */
package com.lanvenia.snail.ai.admin.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class WebController {

    @GetMapping(value = {"/root"})
    public String forwardIndex() {
        // A plain @Controller treats this string as a view name, not a response body.
        return "index";
    }

}
