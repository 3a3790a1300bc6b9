var exec = require('cordova/exec');

// Sets the SDK up with the client's key and opens its login screen.
exports.startForLogin = function (text, clientKey, success, error) {
    exec(success, error, 'EvmetecApp', 'startForLogin', [{ text: text, clientKey: clientKey }]);
};

// Logs in through the external account; success receives the result as a string.
exports.loginExternal = function (success, error) {
    exec(success, error, 'EvmetecApp', 'loginExternal', []);
};
